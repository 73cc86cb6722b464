/*
 * Resolves one Ivy module at a requested set of configurations and copies its jar artifacts into a
 * library directory, returning the jar files. IvyFetcher configures an Ivy instance and its cache
 * once. fetchIvyLibrary then builds a placeholder root module that depends on the target, and
 * fetchDependencies resolves it, logs each artifact's download status and retrieves the jars.
 * newIvyLogger adapts Ivy's messages to the project logger. getIvyConfList expands a configuration
 * into itself plus every configuration it extends.
 */
package dorriria.ivy;

import dorriria.api.log.ILogger;
import dorriria.util.StringUtil;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.IvyContext;
import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.core.module.descriptor.Configuration;
import org.apache.ivy.core.module.descriptor.DefaultDependencyDescriptor;
import org.apache.ivy.core.module.descriptor.DefaultModuleDescriptor;
import org.apache.ivy.core.module.descriptor.ModuleDescriptor;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ArtifactDownloadReport;
import org.apache.ivy.core.report.DownloadStatus;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.ResolveOptions;
import org.apache.ivy.core.retrieve.RetrieveOptions;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.ivy.plugins.parser.xml.XmlModuleDescriptorParser;
import org.apache.ivy.util.AbstractMessageLogger;
import org.apache.ivy.util.filter.Filter;

public class IvyStuff {
    
    /**
     * Exposes the XML parser's dependency configuration parsing for a given module descriptor.
     */
    public static class ParserForConf extends XmlModuleDescriptorParser.Parser {
        public ParserForConf(DefaultModuleDescriptor md) throws Exception {
            // Both parser constructor arguments are null because this subclass is only used for
            // configuration-mapping parsing, after setMd supplies the descriptor that mapping
            // refers to.
            super(null, null);
            setMd(md);
        }
        @Override
        public void parseDepsConfs(String confs,
                                   DefaultDependencyDescriptor dd)
        {
            // The override is public so callers outside the parser hierarchy, such as IvyStuff,
            // can reach the inherited parsing logic.
            super.parseDepsConfs(confs, dd);
        }        
    }
            
    /**
     * Parses the given dependency configuration expression into the dependency descriptor.
     */
    public static void parseDepConfs(DefaultModuleDescriptor md,
                              String confExpression,
                              DefaultDependencyDescriptor dd)
        throws Exception
    { 
        // Each call builds a fresh parser bound to md, so no parser state carries over between
        // calls.
        new ParserForConf(md).parseDepsConfs(confExpression, dd);
    }
    
    /**
     * Verbose mode forwards every message. Quiet mode keeps only level 0 (Ivy's error level), plus
     * any log message starting with "downloading", so download lines still show at info level.
     */
    public static AbstractMessageLogger newIvyLogger(final ILogger logger, boolean verbose) {
        if (verbose) {
            return new AbstractMessageLogger() {
                @Override
                public void rawlog(String msg, int level) {
                    logger.log(msg);
                }

                @Override
                public void log(String msg, int level) {
                    logger.log(msg);
                }

                @Override
                protected void doProgress() {
                    // Progress ticks print as dots on one line, and the end of progress closes
                    // that line.
                    logger.logPartial(".");
                }

                @Override
                protected void doEndProgress(String s) {
                    logger.logPartial("\n");
                }
            };
        } else {
            return new AbstractMessageLogger() {
                @Override
                public void rawlog(String msg, int level) {
                    if (level <= 0) logger.log(msg);                
                }
       
                @Override
                public void log(String msg, int level) {
                    // rawlog has no "downloading" exception, so raw download lines are dropped in
                    // quiet mode.
                    if (level <= 0) logger.log(msg);
                    else if (msg.startsWith("downloading")) logger.log(msg);
                }
       
                @Override
                protected void doProgress() {
                    logger.logPartial(".");
                }
       
                @Override
                protected void doEndProgress(String s) {
                    logger.logPartial("\n");
                }
            };
        }
    }
    
    public static class IvyFetcher {
        final Ivy ivy;
        final ILogger logger;
        
        public IvyFetcher(URL settingsFile, final ILogger logger, AbstractMessageLogger ivyLogger) throws Exception  {
            // The same settings object is kept so the cache location can be read after
            // configuration.
            final IvySettings settings = new IvySettings();
            this.logger = logger;
            ivy = Ivy.newInstance(settings);
            // The logger is pushed before configure so messages emitted while loading settings
            // also reach it.
            ivy.getLoggerEngine().pushLogger(ivyLogger);
            if (settingsFile != null) {
                ivy.configure(settingsFile);
            } else {
                ivy.configureDefault();
            }
            // The cache path is read after configure so a cache set in the settings file is
            // honoured. substitute expands any Ivy variables in that path. An existing
            // non-directory at that path stops construction with an Error.
            File cache = new File(settings.substitute(settings.getDefaultCache().getAbsolutePath()));
            if (!cache.exists()) {
                cache.mkdirs();
            } else if (!cache.isDirectory()) {
                throw new Error(cache + " is not a directory");
            }
        }
        
        public Collection<File> fetchIvyLibrary(File lib, String org, String module, String version, Collection<String> confs) 
                throws Exception 
        {
            // Ivy operations and the parser look up the current Ivy through the thread's
            // IvyContext, so it is bound before the descriptor is built.
            IvyContext.getContext().setIvy(ivy);
    
            // A placeholder root module owns the single dependency being fetched.
            DefaultModuleDescriptor md = DefaultModuleDescriptor.newDefaultInstance(ModuleRevisionId.newInstance("dummy", "dummy", "working"));

            // The "main" configuration is public and transitive, with no extends, so
            // getIvyConfList later yields only "main".
            md.addConfiguration(new Configuration(
                    "main",
                    Configuration.Visibility.PUBLIC,
                    null,
                    null,
                    true,
                    null
                    ));
            // The flags are force false, changing false and transitive true, so the target's own
            // dependencies are resolved too.
            DefaultDependencyDescriptor dd = new DefaultDependencyDescriptor(md, ModuleRevisionId.newInstance(org, module, version), false, false, true);
            // The mapping ties the root's "main" configuration to the requested target
            // configurations, in the form main->conf1,conf2.
            String ivyMapping = ivyMapping("main", confs);
            new ParserForConf(md).parseDepsConfs(ivyMapping, dd);
            
            md.addDependency(dd);
            return fetchDependencies(lib, md, "main");
        }
        
        private Collection<File> fetchDependencies(File lib, ModuleDescriptor md, String conf) throws Exception {
            String[] confs = getIvyConfList(md, conf);
            ResolveOptions resolveOptions = new ResolveOptions().setConfs(confs);
            ResolveReport report = ivy.resolve(md, resolveOptions);
            // Resolve problems are only logged here. A failure stops the fetch only through the
            // per-artifact status check below.
            for (String s : report.getAllProblemMessages()) {
                logger.log(s);
            }
            for (ArtifactDownloadReport ar : report.getAllArtifactsReports()) {
                DownloadStatus status = ar.getDownloadStatus();
                Artifact artifact = ar.getArtifact();
                ModuleRevisionId artifactRev = artifact.getModuleRevisionId();
                String artifactName = 
                        artifactRev.getName() + "-" + artifactRev.getRevision() + "." + artifact.getExt();
                // The first failed artifact is logged and its download details thrown, so the
                // retrieve step below runs only if every artifact was cached or downloaded.
                if (DownloadStatus.FAILED == status) {
                    logger.log ("artifact failed to download   : " + artifactName);
                    throw new Exception(ar.getDownloadDetails());
                } else if (DownloadStatus.NO == status) {
                    logger.log ("artifact found in cache       : " + artifactName);
                    
                } else if (DownloadStatus.SUCCESSFUL == status) {
                    logger.log ("artifact downloaded and cached: " + artifactName);
                } else {
                    // Any status other than FAILED, NO or SUCCESSFUL ends the fetch with an Error.
                    throw new Error();
                }
            }                    
    
            RetrieveOptions options = new RetrieveOptions();
            // Only artifacts with extension jar are copied. Objects that are not Artifacts pass
            // the filter.
            options.setArtifactFilter(new Filter() {
                @Override
                public boolean accept(Object o) {
                    if (o instanceof Artifact) {
                        Artifact a = (Artifact) o;
                        return "jar".equals(a.getExt());
                    }
                    return true;
                }
            }).setConfs(confs);
            // The parenthesised part of the pattern is dropped when there is no classifier. For
            // example, foo 1.2 becomes foo-1.2.jar, and a sources classifier gives
            // foo-1.2-sources.jar.
            ivy.retrieve(
                    md.getModuleRevisionId(),
                    lib.getCanonicalPath() + "/[artifact]-[revision](-[classifier]).[ext]",
                    options);
            List<Artifact> artifacts = report.getArtifacts();
            final List<File> artifactFiles = new ArrayList<>(artifacts.size());
    
            for (Artifact a : artifacts) {
                if (!"jar".equals(a.getExt())) continue;
                String classifier = a.getExtraAttribute("classifier");
                // File names are rebuilt from the report with the same shape as the retrieve
                // pattern. The two must stay in step, or the returned paths will not match the
                // copied files.
                artifactFiles.add(new File(lib, a.getName() + "-" + a.getModuleRevisionId().getRevision()
                        + (classifier == null ? "" : "-" + classifier) + "." + a.getExt()));
            }        
            
            return artifactFiles;
        }
    }
    
    private static String ivyMapping(String master, Collection<String> confs) {
        // The result is the master name, an arrow, then the configurations joined by
        // StringUtil.join with a comma separator.
        return master + "->" + StringUtil.join(",", confs);
    }

    /**
     * Adds conf, then recurses into each configuration it extends. The set drops repeats while
     * keeping first-seen order.
     */
    private static void addSuperConfs(ModuleDescriptor md, Set<String> confset, String conf) throws Exception {
        confset.add(conf);
        Configuration confObj = md.getConfiguration(conf);
        for (String s : confObj.getExtends()) {
            addSuperConfs(md, confset, s);
        }
    }
    
    /**
     * @return a list of all configurations extended by {@code ivyconf} in the ivy
     * file {@code md} (included {@code ivyconf}).
     */
    public static String[] getIvyConfList(ModuleDescriptor md, String ivyconf) throws Exception {
        // Insertion order puts the requested configuration first. For example, if runtime extends
        // compile, the result is runtime, compile.
        final Set<String> confs = new LinkedHashSet<>(3);
        addSuperConfs(md, confs, ivyconf);
        return confs.toArray(new String[confs.size()]);
    }
    
}
