package app.brabevik;

import java.util.ArrayList;

/** A list that carries a label. */
public final class NamedList extends ArrayList {
        public final String label;

        /**
         * label takes no part in equals or hashCode, which ArrayList bases on the elements alone.
         */
        public NamedList(String label) {
            this.label = label;
        }
    }
