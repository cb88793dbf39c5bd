package cn.com.garvilor.user;

/**
 * One public DNS resolver offered by the DNS picker: a display name and the server address.
 */
public class DNSParams {

    private final String name;

    private final String value;

    public DNSParams(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * The spinner shows the name.
     */
    @Override
    public String toString() {
        // An ArrayAdapter shows toString(), so the spinner lists the name without a custom view.
        return name;
    }
}
