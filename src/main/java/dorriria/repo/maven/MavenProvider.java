package dorriria.repo.maven;

import dorriria.api.log.ILogger;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;

/**
 * Supplies a Maven repository for a single named URI, using the logger given through initLogger.
 */
public class MavenProvider extends AbstractRepositoryProvider {
    
    private ILogger logger;

    @Override
    public void initLogger(ILogger logger) {
        // getRepository passes this field on as is, so a repository created before this call
        // receives a null logger.
        this.logger = logger;
    }
    
    @Override
    public IRepository getRepository(String repositoryUri) throws RepositoryPluginException {
        // Only this exact URI is accepted. Comparing from the literal means a null URI falls
        // through to the exception rather than failing.
        if ("named://maven-public".equals(repositoryUri)) {            
            return new MavenRepository(logger, repositoryUri, "maven", null);
        } else {
            throw new RepositoryPluginException("Invalid maven repository uri: " + repositoryUri);
        }
    }
    
}
