/*
 * Tests for the Ivy helpers. A fetcher is built from a settings file, written into a temporary
 * folder, that points at a file-system repository in that folder. Fetches are then judged by the
 * files copied into lib and the paths returned. Other tests cover a missing artifact, a cache path
 * that is a file, level filtering in the Ivy logger, dependency conf parsing and the order of
 * parent confs. All log output lands in one shared buffer.
 */
package dorriria.ivy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dorriria.api.log.ILogger;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import org.apache.ivy.core.module.descriptor.Configuration;
import org.apache.ivy.core.module.descriptor.DefaultDependencyDescriptor;
import org.apache.ivy.core.module.descriptor.DefaultModuleDescriptor;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.util.AbstractMessageLogger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IvyStuffTest {
    
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    
    /**
     * log adds a newline after the message and logPartial does not, so assertions can match exact
     * text.
     */
    private final StringBuilder out = new StringBuilder();
    
    private final ILogger logger = new ILogger() {
        @Override
        public void log(String msg) {
            out.append(msg).append('\n');
        }
        
        @Override
        public void logPartial(String msg) {
            out.append(msg);
        }
    };
    
    /**
     * Parent folders are created first because Files.writeString does not create them.
     */
    private File write(String path, String content) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), content);
        return f;
    }
    
    /**
     * A file-system repository under repo/ in the temp folder, with the cache at the given path.
     */
    private IvyStuff.IvyFetcher fetcher(String cache) throws Exception {
        String dir = tmp.getRoot().getPath();
        // The single resolver 'local' finds descriptors and artifacts by organisation, module and
        // revision under repo/, e.g. org/app/1.0/app.jar. The cache goes to the named subfolder so
        // a test can pass a bad cache path.
        File settings = write("ivysettings.xml", "<ivysettings><settings defaultResolver='local'/>"
                + "<caches defaultCacheDir='" + dir + "/" + cache + "'/>"
                + "<resolvers><filesystem name='local'>"
                + "<ivy pattern='" + dir + "/repo/[organisation]/[module]/[revision]/ivy.xml'/>"
                + "<artifact pattern='" + dir + "/repo/[organisation]/[module]/[revision]/[artifact].[ext]'/>"
                + "</filesystem></resolvers></ivysettings>");
        return new IvyStuff.IvyFetcher(settings.toURI().toURL(), logger, IvyStuff.newIvyLogger(logger, false));
    }
    
    @Test
    public void fetchCopiesJarsOfModuleAndDependency() throws Exception {
        // app publishes app.jar in default and a source zip in sources, and pulls lib's default
        // conf into its own default.
        write("repo/org/app/1.0/ivy.xml", "<ivy-module version='2.0'><info organisation='org' module='app' revision='1.0'/>"
                + "<configurations><conf name='default'/><conf name='sources'/></configurations>"
                + "<publications><artifact name='app' ext='jar' conf='default'/>"
                + "<artifact name='app' type='source' ext='zip' conf='sources'/></publications>"
                + "<dependencies><dependency org='org' name='lib' rev='1.0' conf='default->default'/></dependencies>"
                + "</ivy-module>");
        write("repo/org/app/1.0/app.jar", "app");
        write("repo/org/app/1.0/app.zip", "app sources");
        // With no confs or publications declared, Ivy gives lib a default conf and one jar named
        // after the module, so lib.jar must exist.
        write("repo/org/lib/1.0/ivy.xml", "<ivy-module version='2.0'><info organisation='org' module='lib' revision='1.0'/></ivy-module>");
        write("repo/org/lib/1.0/lib.jar", "lib");
        File lib = tmp.newFolder("lib");
        
        Collection<File> files = fetcher("cache").fetchIvyLibrary(lib, "org", "app", "1.0", Arrays.asList("default", "sources"));
        
        // Only jars reach lib, named artifact-revision.ext, even though sources was requested and
        // app.zip exists.
        assertEquals(Set.of("app-1.0.jar", "lib-1.0.jar"), Set.of(lib.list()));
        assertEquals(Set.of(new File(lib, "app-1.0.jar"), new File(lib, "lib-1.0.jar")), Set.copyOf(files));
    }
    
    @Test
    public void missingArtifactAbortsFetch() throws Exception {
        // The descriptor implies broken.jar, which is never written, so the fetch must fail.
        write("repo/org/broken/1.0/ivy.xml", "<ivy-module version='2.0'><info organisation='org' module='broken' revision='1.0'/></ivy-module>");
        IvyStuff.IvyFetcher fetcher = fetcher("cache");
        File lib = tmp.newFolder("lib");
        
        Exception e = assertThrows(Exception.class,
                () -> fetcher.fetchIvyLibrary(lib, "org", "broken", "1.0", Arrays.asList("default")));
        assertEquals("missing artifact", e.getMessage());
        // The failure must show up both as the exception message and as a logged line naming the
        // jar.
        assertTrue(out.toString().contains("artifact failed to download   : broken-1.0.jar"));
    }
    
    @Test
    public void cacheThatIsAFileStopsFetcher() throws Exception {
        write("cachefile", "");
        // A cache path that is an existing file must make construction throw an Error rather than
        // an Exception.
        assertThrows(Error.class, () -> fetcher("cachefile"));
    }
    
    @Test
    public void loggersPassMessagesByLevel() {
        // In verbose mode, messages at info level (2) and verbose level (3) pass, and progress
        // then endProgress yields a dot and a line end.
        AbstractMessageLogger verbose = IvyStuff.newIvyLogger(logger, true);
        verbose.log("info", 2);
        verbose.rawlog("raw", 3);
        verbose.progress();
        verbose.endProgress();
        assertEquals("info\nraw\n.\n", out.toString());
        
        out.setLength(0);
        // In quiet mode only error-level (0) messages pass, plus info ones starting with
        // "downloading", for log and rawlog alike. Progress still prints.
        AbstractMessageLogger quiet = IvyStuff.newIvyLogger(logger, false);
        quiet.log("error", 0);
        quiet.log("info", 2);
        quiet.log("downloading x", 2);
        quiet.rawlog("raw error", 0);
        quiet.rawlog("downloading raw", 2);
        quiet.progress();
        quiet.endProgress();
        assertEquals("error\ndownloading x\nraw error\n.\n", out.toString());
    }
    
    @Test
    public void parseDepConfsMapsMainToConfs() throws Exception {
        DefaultModuleDescriptor md = DefaultModuleDescriptor.newDefaultInstance(ModuleRevisionId.newInstance("o", "m", "1"));
        md.addConfiguration(new Configuration("main"));
        DefaultDependencyDescriptor dd = new DefaultDependencyDescriptor(md, ModuleRevisionId.newInstance("o", "d", "1"), false, false, true);
        
        // The mapping sends the module's main conf to both dependency confs, in the written order.
        IvyStuff.parseDepConfs(md, "main->default,sources", dd);
        
        assertArrayEquals(new String[] {"main"}, dd.getModuleConfigurations());
        assertArrayEquals(new String[] {"default", "sources"}, dd.getDependencyConfigurations("main"));
    }
    
    @Test
    public void confListStartsWithConfAndListsEachParentOnce() throws Exception {
        DefaultModuleDescriptor md = DefaultModuleDescriptor.newDefaultInstance(ModuleRevisionId.newInstance("o", "m", "1"));
        md.addConfiguration(new Configuration("d"));
        // The fourth argument lists the confs being extended: b and c both extend d, and a extends
        // b and c.
        md.addConfiguration(new Configuration("b", Configuration.Visibility.PUBLIC, null, new String[] {"d"}, true, null));
        md.addConfiguration(new Configuration("c", Configuration.Visibility.PUBLIC, null, new String[] {"d"}, true, null));
        md.addConfiguration(new Configuration("a", Configuration.Visibility.PUBLIC, null, new String[] {"b", "c"}, true, null));
        
        // The expected order is depth-first from a: the conf itself, then b and its parent d, then
        // c, with d not repeated although c also extends it.
        assertArrayEquals(new String[] {"a", "b", "d", "c"}, IvyStuff.getIvyConfList(md, "a"));
    }
}
