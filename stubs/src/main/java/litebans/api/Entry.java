// Stand-in for the LiteBans API (litebans.api.Entry): only the members FactionsKore calls.
package litebans.api;

/**
 * A punishment: its type ("ban", ...), the punished player's uuid and who gave it.
 */
public class Entry {
    private final String type;
    private final String uuid;
    private final String executorName;

    public Entry(String type, String uuid, String executorName) {
        this.type = type;
        this.uuid = uuid;
        this.executorName = executorName;
    }

    public String getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    public String getExecutorName() {
        return executorName;
    }
}
