package com.prinodex.share;

/**
Splits a line into tokens at white space. A token in double quotes keeps its blanks, loses its
quotes, and may be empty: {@code Sequence = "" 5} gives "Sequence", "=", "" and "5".

*/
public class Parse {

  private final StrList
    _tokens = new StrList();

  public Parse(String line) {

    int
      ia  = 0,
      len = line == null ? 0 : line.length();

    while(ia < len) {
      char
        ch = line.charAt(ia);
      if(Character.isWhitespace(ch)) {
        ia++;
        continue;
        }
      int
        end;
      if(ch == '"') {
        end = line.indexOf('"', ia + 1);
        if(end < 0)
          end = len;
        _tokens.add(line.substring(ia + 1, end));
        ia = end + 1;
        continue;
        }
      for(end = ia; end < len && !Character.isWhitespace(line.charAt(end)); end++)
        ;
      _tokens.add(line.substring(ia, end));
      ia = end;
      }
    }

  public int cnt()                    { return _tokens.size(); }

  public String get(int ind)          { return _tokens.getS(ind); }
  }
