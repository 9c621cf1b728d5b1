/*
 * Tests a file chooser view that offers a root drive only when the flag for its drive type is set.
 * Each test sets the type of the first file system root and checks whether the view's roots
 * include it.
 */
package com.valmedex.JSupPublic;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.valmedex.JSup.UtilityJSup;
import com.valmedex.JSupPublic.JSupInterface.JSupLimitedUserFileSistemView;

/** The test plays the host: it sets the drive type of the file system roots. */
public class JSupLimitedUserFileSistemViewTest {

    private static final File ROOT = File.listRoots()[0];

    /**
     * Flags in constructor order: hard disk, removable, network, CD-ROM, RAM.
     */
    private static List<File> roots(boolean hd, boolean removable, boolean network, boolean cdrom, boolean ram) {
        return Arrays.asList(new JSupLimitedUserFileSistemView(hd, removable, network, cdrom, ram).getRoots());
    }

    @Test
    public void aFixedDiskIsOfferedOnlyWhenHardDisksAre() {
        UtilityJSup.setDriveType(ROOT.getAbsolutePath(), 3);
        JSupLimitedUserFileSistemView hd = new JSupLimitedUserFileSistemView(true, false, false, false, false);
        File[] roots = hd.getRoots();
        assertTrue(Arrays.asList(roots).contains(ROOT));
        assertTrue(hd.isFileSystemRoot(ROOT));
        // the default directory comes first whatever the flags
        assertEquals(hd.getDefaultDirectory(), roots[0]);
        // With every flag set except hard disk, the fixed disk is hidden.
        assertFalse(roots(false, true, true, true, true).contains(ROOT));
    }

    @Test
    public void eachDriveTypeHasItsFlag() {
        boolean[][] flags = {{false, true, false, false, false}, {false, false, true, false, false},
                {false, false, false, true, false}, {false, false, false, false, true}};
        // Type 3 is the hard-disk case of the test above, so i advances only for the other types.
        // Types 2, 4, 5 and 6 take the removable, network, CD-ROM and RAM rows in turn.
        for (int type = 2, i = 0; type <= 6; type++) {
            if (type == 3) continue;
            boolean[] f = flags[i++];
            UtilityJSup.setDriveType(ROOT.getAbsolutePath(), type);
            assertTrue(roots(f[0], f[1], f[2], f[3], f[4]).contains(ROOT), "type " + type);
            // The inverted flags enable every other kind, so only the matching flag shows the
            // root.
            assertFalse(roots(!f[0], !f[1], !f[2], !f[3], !f[4]).contains(ROOT), "type " + type);
        }
        UtilityJSup.setDriveType(ROOT.getAbsolutePath(), 0);
        // Type 0 matches no flag, so even with all flags set the root is hidden.
        assertFalse(roots(true, true, true, true, true).contains(ROOT));
    }
}
