/*
 * Immutable pair of a drawable resource id and a company name, set once in the constructor and
 * read through two getters.
 */
package common;

/**
 * A company and the drawable of its icon.
 */
public class CompanyIcon {

    private final int iconResId;
    private final String companyName;

    public CompanyIcon(int iconResId, String companyName) {
        this.iconResId = iconResId;
        this.companyName = companyName;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getCompanyName() {
        return companyName;
    }
}
