package cn.com.fenvolio.mlkcpancun;

/**
 * One field of the detail list: its name, its value as text, and whether the value is aligned
 * left.
 */
public class ListModel {

    private final String name;
    private final String value;
    private final boolean alignLeft;

    public ListModel(String name, String value, boolean alignLeft) {
        this.name = name;
        this.value = value;
        this.alignLeft = alignLeft;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isAlignLeft() {
        return alignLeft;
    }
}
