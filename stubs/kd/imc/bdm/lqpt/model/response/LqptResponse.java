/* Stand-in for the sibling base module (kd.imc.bdm.*): the tax platform's answer to a request. */
package kd.imc.bdm.lqpt.model.response;

public class LqptResponse {
    private final boolean success;
    private final String description;
    private Object data;

    public LqptResponse(boolean success, String description) {
        this.success = success;
        this.description = description;
    }

    public LqptResponse(boolean success, String description, Object data) {
        this(success, description);
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public boolean success() {
        return success;
    }

    public String getDescription() {
        return description;
    }
}
