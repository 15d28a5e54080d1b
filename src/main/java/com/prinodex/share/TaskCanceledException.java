package com.prinodex.share;

/**
The user canceled a CancelableTask.

*/
public class TaskCanceledException extends Exception {

  public TaskCanceledException(String title) {
    super(title);
    }
  }
