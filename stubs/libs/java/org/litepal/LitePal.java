package org.litepal;

import org.litepal.crud.ModelTable;

import java.util.List;

/**
 * Replacement for LitePal's entry point (LitePal is not served): finds and deletes rows of a model
 * class in its SQLite table (see ModelTable). Condition values are bound as parameters.
 */
public class LitePal {

    private LitePal() {
    }

    /** Every row of the model's table, in the order saved. */
    public static <T> List<T> findAll(Class<T> modelClass) {
        return ModelTable.findAll(modelClass);
    }

    /** Deletes the rows matching conditions[0] with the values that follow it; all rows if none given. */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return ModelTable.deleteAll(modelClass, conditions);
    }
}
