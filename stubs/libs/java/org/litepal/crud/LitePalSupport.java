package org.litepal.crud;

/**
 * Replacement for LitePal's model base class (LitePal is not served): a model extending it is
 * stored in its own SQLite table through ModelTable.
 */
public class LitePalSupport {

    /**
     * With a condition ("disName = ?", value), updates the matching rows with this model's values
     * or saves it as a new row when none match; without one, saves a new row.
     */
    public boolean saveOrUpdate(String... conditions) {
        return ModelTable.saveOrUpdate(this, conditions);
    }
}
