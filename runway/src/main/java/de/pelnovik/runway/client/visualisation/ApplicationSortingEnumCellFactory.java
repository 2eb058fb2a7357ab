/*
 * Supplies list cells that show each ApplicationSortingEnum constant as a translated text, bound
 * through the Translator to a key built from the constant's name. The factory holds no state and
 * each call returns a new cell, so one shared instance can serve every ListView.
 */
package de.pelnovik.runway.client.visualisation;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.manager.ApplicationSortingEnum;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

public class ApplicationSortingEnumCellFactory implements Callback<ListView<ApplicationSortingEnum>, ListCell<ApplicationSortingEnum>> {

    public static final ApplicationSortingEnumCellFactory INSTANCE = new ApplicationSortingEnumCellFactory();

    private ApplicationSortingEnumCellFactory() {
        // empty constructor
    }

    @Override
    public ListCell<ApplicationSortingEnum> call(ListView<ApplicationSortingEnum> param) {
        return new ApplicationSortingEnumCell();
    }

    private static class ApplicationSortingEnumCell extends ListCell<ApplicationSortingEnum> {

        @Override
        protected void updateItem(ApplicationSortingEnum item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused for other items. The binding from the previous item must be removed
            // before setText, because setting a bound property throws.
            if (empty || item == null) {
                textProperty().unbind();
                setText(null);
                return;
            }
            // The key is the fixed prefix followed by the constant name, so a constant named X
            // uses "runway.ui.sorting.X".
            Translator.bindStringProperty(textProperty(), "runway.ui.sorting." + item.name());
        }
    }
}
