package ilog.views.maps;

/**
 * Exception handler interface. This interface can be used to define custom exception handlers that define how exceptions thrown by the map
 * are handled.
 */
public interface ExceptionHandler {

    /**
     * Handles the given <code>Exception</code>.
     *
     * A custom handler can, for example, display a message to the user or throw the exception again.
     *
     * @param e The input exception.
     * @throws Exception May throw an Exception (or a subclass).
     */
    void handle(Exception e) throws Exception;

}
