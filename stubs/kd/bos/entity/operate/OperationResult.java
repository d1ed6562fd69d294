// Stand-in of the host platform: what an operation run did.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    public static final String ERROR = "error";
    public static final String FATAL = "fatal";

    private final List<Object> successPkIds = new ArrayList<>();
    private final List<Error> errors = new ArrayList<>();
    private boolean cancelled;
    private String cancelMessage;

    /** The pks of the bills that went through. */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<Error> getErrors() {
        return errors;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    void cancel(String message) {
        cancelled = true;
        cancelMessage = message;
    }

    /** One message of a validator or of the operation: the bill's pk (or null), its level and text. */
    public static class Error {
        private final Object pk;
        private final String level;
        private final String message;

        public Error(Object pk, String level, String message) {
            this.pk = pk;
            this.level = level;
            this.message = message;
        }

        public Object getPk() {
            return pk;
        }

        public String getLevel() {
            return level;
        }

        public String getMessage() {
            return message;
        }
    }
}
