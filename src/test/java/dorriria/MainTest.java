/*
 * JUnit tests of the command-line entry. One runs a full fetch of junit from the provider's public
 * Maven repository into a temporary folder, and the other checks the message for a repository URI
 * that the provider refuses.
 */
package dorriria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dorriria.api.repo.RepositoryPluginException;
import dorriria.repo.maven.MavenProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
    
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fetchesFromMavenPublicIntoFolder() throws Exception {
        File lib = tmp.newFolder("lib");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Standard output is captured with autoflush so the printed paths can be checked, and the
        // finally block restores it even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            Main.main(new String[] {"named://maven-public", "junit", "junit", "4.13.2", "default,sources", lib.getPath()});
        } finally {
            System.setOut(stdout);
        }
        // hamcrest-core is expected only as a dependency of junit, since the arguments never name
        // it.
        for (String name : new String[] {"junit-4.13.2.jar", "junit-4.13.2-sources.jar", "hamcrest-core-1.3.jar"}) {
            File f = new File(lib, name);
            assertTrue(name, f.isFile());
            // Each path must be followed by a line separator, since Main prints every file with
            // println.
            assertTrue(name, out.toString().contains(f.getPath() + System.lineSeparator()));
        }
    }

    @Test
    public void unknownRepositoryUriIsRefused() {
        RepositoryPluginException e = assertThrows(RepositoryPluginException.class,
                () -> new MavenProvider().getRepository("named://other"));
        assertEquals("Invalid maven repository uri: named://other", e.getMessage());
    }
}
