package dorriria.repo.maven;

import dorriria.api.log.ILogger;
import dorriria.api.repo.IRepository;
import dorriria.ivy.IvyStuff;

import java.io.File;
import java.net.URL;
import java.util.Collection;

public class MavenRepository implements IRepository {
    
    private final ILogger logger;
    private final String uri;
    private final String name;
    private final URL settingsFile;
    
    /**
     * A null settingsFile gives Ivy's default settings, whose public resolver is the public Maven
     * repository.
     */
    public MavenRepository(ILogger logger, String uri, String name, URL settingsFile) {
        this.logger = logger;
        this.uri = uri;
        this.name = name;
        this.settingsFile = settingsFile;
    }
    
    @Override
    public Collection<File> fetchLibrary(File lib, String org, String module, String version, Collection<String> confs) 
            throws Exception 
    {
        // The fetcher is made here, since its constructor throws a checked Exception that
        // getRepository may not.
        IvyStuff.IvyFetcher fetcher = new IvyStuff.IvyFetcher(settingsFile, logger, IvyStuff.newIvyLogger(logger, false));
        return fetcher.fetchIvyLibrary(lib, org, module, version, confs);
    }
}
