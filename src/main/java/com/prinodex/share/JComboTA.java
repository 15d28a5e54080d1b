package com.prinodex.share;

/**
The dialogs' combo box, selecting the first item that starts with a typed key; with
_ignoreCase the key matches either case.

*/
public class JComboTA extends javax.swing.JComboBox<String> {

  public static boolean
    _ignoreCase = true;

  public JComboTA() {
    setKeySelectionManager(new KeySelectionManager() {
      @Override public int selectionForKey(char key, javax.swing.ComboBoxModel<?> model) {
        for(int ia = 0; ia < model.getSize(); ia++) {
          String
            item = String.valueOf(model.getElementAt(ia));
          if(item.length() > 0 && (item.charAt(0) == key ||
             (_ignoreCase && Character.toLowerCase(item.charAt(0)) == Character.toLowerCase(key))))
            return ia;
          }
        return -1;
        }
      });
    }
  }
