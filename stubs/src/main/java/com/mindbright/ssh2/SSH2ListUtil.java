// Stand-in for MindTerm's SSH2ListUtil (not on Maven Central): SSH name-lists, comma separated.
package com.mindbright.ssh2;

public class SSH2ListUtil {

    public static String[] arrayFromList(String list) {
        if (list == null || list.trim().length() == 0) {
            return new String[0];
        }
        String[] items = list.split(",");
        for (int i = 0; i < items.length; i++) {
            items[i] = items[i].trim();
        }
        return items;
    }

    public static boolean isInList(String list, String item) {
        String[] items = arrayFromList(list);
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(item)) {
                return true;
            }
        }
        return false;
    }
}
