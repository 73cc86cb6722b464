package dorriria.api.repo;

import java.io.File;
import java.util.Collection;

public interface IRepository {
    
    /**
     * Fetches a library and its dependencies into the folder lib.
     * 
     * @return the files of the fetched artifacts
     */
    Collection<File> fetchLibrary(File lib, String org, String module, String version, Collection<String> confs) 
            throws Exception;
}
