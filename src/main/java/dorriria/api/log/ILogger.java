package dorriria.api.log;

public interface ILogger {
    
    /**
     * Logs one line.
     */
    void log(String msg);
    
    /**
     * Logs part of a line: no line end is added.
     */
    void logPartial(String msg);
}
