/*
 * Resolves paths against the directory holding the launcher's code, meaning the code source
 * location itself if it is a directory, or the directory containing the jar. getResourcePath joins
 * a relative name onto that base and returns its absolute path whether or not the file exists. An
 * empty name throws.
 */
package io.valdanex.javax;

import io.valdanex.utils.StringUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ResourceUtils {

    public static String getResourcePath(String relativePath) throws Exception {
        try {
            if (StringUtil.isEmpty(relativePath)) throw new Exception("Invalid relativePath");

            String path = getBasePath() + File.separator + relativePath;

            if (new File(path).exists()) {
                return new File(path).getAbsolutePath();
            }

            return new File(path).getAbsolutePath();
        } catch (Exception e) {
            throw e;
        }
    }

    public static String getBasePath() throws UnsupportedEncodingException {
        String path = ResourceUtils.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        // Turns escapes such as "%20" back into characters; URLDecoder also turns "+" into a
        // space.
        path = URLDecoder.decode(path, "UTF-8");

        File file = new File(path);

        // For example, "/opt/app/launcher.jar" yields "/opt/app".
        if (file.isDirectory()) {
            return file.getAbsolutePath();
        } else {
            return file.getParentFile().getAbsolutePath();
        }
    }
}
