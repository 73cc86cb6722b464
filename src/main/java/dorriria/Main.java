/*
 * Command-line entry that fetches a library and its dependencies through the Maven provider and
 * prints each fetched file's path, one per line. It gives the provider a console logger, then asks
 * it for the repository named by the first argument.
 */
package dorriria;

import dorriria.api.log.ILogger;
import dorriria.repo.maven.MavenProvider;

import java.io.File;
import java.util.Arrays;

public class Main {
    
    public static void main(String[] args) throws Exception {
        // Fewer than six arguments exits with status 1, and extra ones are ignored.
        if (args.length < 6) {
            System.err.println("usage: <repository-uri> <org> <module> <version> <confs, comma-separated> <lib folder>");
            System.exit(1);
        }
        MavenProvider provider = new MavenProvider();
        provider.initLogger(new ILogger() {
            @Override
            public void log(String msg) {
                System.out.println(msg);
            }
            
            @Override
            public void logPartial(String msg) {
                System.out.print(msg);
            }
        });
        File lib = new File(args[5]);
        // The conf argument is split on commas, so "default,sources" becomes [default, sources].
        for (File f : provider.getRepository(args[0]).fetchLibrary(lib, args[1], args[2], args[3], Arrays.asList(args[4].split(",")))) {
            System.out.println(f);
        }
    }
}
