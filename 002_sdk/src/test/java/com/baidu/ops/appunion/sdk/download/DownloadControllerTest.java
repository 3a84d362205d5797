/*
 * Checks DownloadController's stored rows. insert returns the row id, update rewrites a row's
 * state, and queryByPackage returns the rows whose source key starts with the package, newest
 * first.
 */
package com.baidu.ops.appunion.sdk.download;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadControllerTest {

    /**
     * The source key is the package name joined directly to an app key, as in
     * "com.example.gamek1"; the pipeline test's report shows the same form.
     */
    private static Download download(String sourceKey, DownloadState state) {
        Download download = new Download();
        download.mSourceKey = sourceKey;
        download.mState = state;
        return download;
    }

    @Test
    public void queryByPackageFindsTheRowsOfThatPackageNewestFirst() {
        DownloadController controller = new DownloadController(RuntimeEnvironment.getApplication());
        controller.insert(download("com.example.gamek1", DownloadState.FAILED));
        controller.insert(download("com.other_appk2", DownloadState.FINISH));
        Download newest = download("com.example.gamek3", DownloadState.DOWNLOADING);
        // The id that insert returns is kept in mId before update is called on the same object.
        newest.mId = controller.insert(newest);
        newest.mState = DownloadState.PAUSE;
        controller.update(newest);

        Cursor cursor = controller.queryByPackage("com.example.game");
        // Only the two com.example.game rows match; the com.other_app row does not.
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        // The row read first is the last one inserted, and its status reads PAUSE rather than
        // DOWNLOADING, which shows the update was written.
        assertEquals("com.example.gamek3", cursor.getString(cursor.getColumnIndex("saved_source_key_user")));
        assertEquals(DownloadState.PAUSE, DownloadState.getState(cursor.getInt(cursor.getColumnIndex("status"))));
        // "com.other.app" must not match the key "com.other_appk2", so the dot is compared
        // literally and not as a pattern.
        assertEquals(0, controller.queryByPackage("com.other.app").getCount());
    }
}
