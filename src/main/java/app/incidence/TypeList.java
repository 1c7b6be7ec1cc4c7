package app.incidence;

import h3.g_2;
import h3.k_2;

/**
 * Process-wide incidence types; it starts empty until loadTypes succeeds.
 */
public class TypeList {

    private static final TypeList instance = new TypeList();
    private g_2 types;

    public static TypeList getInstance() {
        return instance;
    }

    private TypeList() {
        this.types = new g_2();
    }

    public int getCount() {
        return this.types.size();
    }

    public k_2 getType(int position) {
        // Returns null for an entry that isn't an object.
        return this.types.n(position).e();
    }

    public void setTypes(g_2 types) {
        this.types = types;
    }

}
