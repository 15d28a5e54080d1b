package com.prinodex.share;

/**
A field type that Patient declares and no code uses.

*/
public class CP {
  }
