/*
 * Splits a string on each occurrence of the whole delimiter string, not on its single characters,
 * and hands back the text between matches one token at a time. nextToken and hasMoreTokens share
 * the currentPosition field, while countTokens rescans from the start with local copies and leaves
 * that position unmoved.
 */
package es.calteto.druida.util;

public class DruidaTokenizer {

  private int currentPosition;
  private int maxPosition;
  private String str;
  private String delimiters;
  private boolean retTokens;
  
  /**
   * The default whitespace delimiter is matched only as that exact five-character sequence, not as
   * any one whitespace character.
   */
  public DruidaTokenizer(String str) {
    this(str, " \t\n\r\f", false);
  }
  
  public DruidaTokenizer(String str, String delim) {
    this(str, delim, false);
  }
  
  public DruidaTokenizer(String str, String delim, boolean returnDelims) {
    currentPosition = 0;
    this.str = str;
    maxPosition = str.length();
    delimiters = delim;
    retTokens = returnDelims;
  }
  
  public int countTokens() {
    int count = 0;
    String str = null;
    int currentPosition = 0;

    // The whole delimiter string acts as a single separator
    int length = delimiters.length();
    // Each match closes one token, empty ones included: "a,,b" split on "," counts a, the empty
    // token between the commas, and b.
    int newPosition = this.str.indexOf(delimiters);
    while (newPosition >= 0) {
      str = this.str.substring(currentPosition, newPosition);
      count++;
      currentPosition = newPosition + length;
      newPosition = this.str.indexOf(delimiters, currentPosition);
    }
    str = this.str.substring(currentPosition);
    // Text after the last match counts only when it is non-empty, so "a," gives 1, which agrees
    // with the tokens nextToken returns.
    if (currentPosition != this.str.length())
      count++;
    return count;
  }

  public boolean hasMoreElements() {
    return hasMoreTokens();
  }
  
  public boolean hasMoreTokens() {
    if (currentPosition < maxPosition) 
      return true;
    else 
      return false;
  }

  public Object nextElement() {
    return nextToken();
  }

  public String nextToken() {
    String  str  = "";
    int newPosition = -1;

    if (currentPosition == 0)
      newPosition = this.str.indexOf(delimiters);
    else
      newPosition = this.str.indexOf(delimiters, currentPosition);

    if (newPosition >= 0) {
      str = this.str.substring(currentPosition, newPosition);
      currentPosition = newPosition + delimiters.length();
    }
    else {
      // With no match left, the remaining text is the last token and the position jumps to the
      // end, so hasMoreTokens turns false.
      if (currentPosition != this.str.length())
        str = this.str.substring(currentPosition);
      currentPosition = maxPosition;
    }

    return str;
  }

}
