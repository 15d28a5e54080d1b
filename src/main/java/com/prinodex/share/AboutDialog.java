package com.prinodex.share;

/**
The about box: the program's title and version, and OK.

*/
public class AboutDialog extends MDialog {

  public AboutDialog(String title, String version) {
    defaultPanel(new UIDescription(new String[] {
      "Title = " + title,
      "Field =  2  1 30 1 Label  - \"" + title + "\" center",
      "Field =  2  2 30 1 Label  - \"" + version + "\" center",
      "Field = 12  4  8 1 Button Ok $Button.OK",
      }));
    }
  }
