package com.prinodex.share;

/**
A field type that Patient declares and no code of this version uses.

*/
public class CP {
  }
