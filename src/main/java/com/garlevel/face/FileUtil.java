package com.garlevel.face;

import android.content.Context;
import android.util.TypedValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the raw model files out of the resources, where native code can read them.
 */
public class FileUtil {

    /**
     * Copies each raw resource into the app's ll_model folder under its own file name (e.g.
     * res/raw/lbpcascade_frontalface.xml becomes ll_model/lbpcascade_frontalface.xml). An id of 0,
     * which getIdentifier gives for a missing resource, is skipped. Returns the folder's path.
     */
    public static String getRawFilePath(Context context, int... rawIds) {
        File dir = context.getDir("ll_model", Context.MODE_PRIVATE);
        for (int id : rawIds) {
            if (id == 0) {
                continue;
            }
            TypedValue value = new TypedValue();
            // value.string is the resource's packaged file path. Only its last segment names the
            // copy.
            context.getResources().getValue(id, value, true);
            String path = value.string.toString();
            File file = new File(dir, path.substring(path.lastIndexOf('/') + 1));
            // This replaces any existing file of that name on every call.
            try (InputStream in = context.getResources().openRawResource(id); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            } catch (IOException e) {
                // A failed copy is only logged and may leave a partial file. The folder path is
                // still returned, and the next id is still tried.
                LLog.i("FileUtil", "copy " + path + " failed: " + e.getMessage());
            }
        }
        return dir.getPath();
    }
}
