// Stand-in of the host platform: an error of the workflow engine (unchecked).
package kd.bos.workflow.exception;

public class WFEngineException extends RuntimeException {
    public WFEngineException(String message) {
        super(message);
    }
}
