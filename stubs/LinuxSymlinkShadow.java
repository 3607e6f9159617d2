/*
 * Stand-in for the device's symlink(2) under Robolectric, the host here: the host leaves the
 * native call of android.system.Os.symlink empty, so this shadow, which keeps Robolectric's own
 * shadow of the class, makes the link with java.nio.
 * Registered for every run in src/test/resources/robolectric.properties.
 */
package stubs;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
public class LinuxSymlinkShadow extends ShadowLinux {
    @Implementation
    public void symlink(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.createSymbolicLink(Paths.get(newPath), Paths.get(oldPath));
        } catch (IOException e) {
            throw new ErrnoException("symlink", OsConstants.EEXIST);
        }
    }
}
