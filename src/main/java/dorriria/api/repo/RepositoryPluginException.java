/*
 * Checked exception carrying only a message, as getRepository declares.
 */
package dorriria.api.repo;

public class RepositoryPluginException extends Exception {
    
    public RepositoryPluginException(String message) {
        super(message);
    }
}
