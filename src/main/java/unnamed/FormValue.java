/*
 * Gives form fields a shared name, value and label access, which expandParams uses to read values.
 */
package unnamed;

public interface FormValue {

    String getName();

    void setValue(String value);

    String getValue();

    void setLabel(String value);
}
