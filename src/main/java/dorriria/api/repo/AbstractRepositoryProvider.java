/*
 * Base for plugins that hand out repositories by URI and take a logger for their output.
 */
package dorriria.api.repo;

import dorriria.api.log.ILogger;

public abstract class AbstractRepositoryProvider {
    
    public abstract void initLogger(ILogger logger);
    
    public abstract IRepository getRepository(String repositoryUri) throws RepositoryPluginException;
}
