/*
 * Parses a comma-separated item list into a map from SKU to an integer point value, where 0 marks
 * an item as not consumable. After construction, the map only answers lookups: presence,
 * consumability, point value and the key sets.
 */
package game.syronor.billing.gplay.inapp;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyronorInventory {
    private static final String TAG = "SyronorInventory";
    private static final int NOT_CONSUMABLE = 0;
    /**
     * Key order in this HashMap is unspecified, so both array getters return SKUs in no fixed
     * order.
     */
    private Map<String, Integer> mInventory = new HashMap<>();

    public SyronorInventory(String itemList){
        String[] items = itemList.split(",");

        Log.i(TAG, "itemList.length: " + Integer.toString(items.length));
        Log.i(TAG, "items[0].equals: " + items[0]);

        // An empty first entry, or one containing "ERR", leaves the inventory empty.
        if(items.length > 0 && !items[0].equals("") && !items[0].contains("ERR")) {
            for (String s : items) {
                String[] fields = s.split("=");
                if (fields.length > 0 && !fields[0].equals("")) {
                    // Each entry needs at least three '=' fields; for example "gem=x=5" stores
                    // gem→5.
                    mInventory.put(fields[0], Integer.parseInt(fields[2]));
                }
            }
        }

        Log.i(TAG, "mInventory: " + mInventory.toString());

    }


    public boolean isEmpty(){
        return mInventory.size() == 0;
    }

    public boolean exists(String sku) {
        return mInventory.containsKey(sku);
    }

    public boolean isConsumable(String sku) {
        // Unboxes the stored Integer, so the SKU must pass exists() first.
        return mInventory.get(sku) != NOT_CONSUMABLE;
    }

    public Integer getConsumablePoint(String sku) {
        return mInventory.get(sku);
    }

    public String[] getConsumableItems() {
        List<String> sList = new ArrayList<>();
        for(Map.Entry<String, Integer> entry : mInventory.entrySet()) {
            // For example, {gem→5, skin→0} returns only gem.
            if(entry.getValue() != NOT_CONSUMABLE)
                sList.add(entry.getKey());
        }

        return sList.toArray(new String[0]);
    }

    public String[] getAllItems() {
        List<String> sList = new ArrayList<>();
        for(Map.Entry<String, Integer> entry : mInventory.entrySet()) {
            sList.add(entry.getKey());
        }

        return sList.toArray(new String[0]);
    }
}
