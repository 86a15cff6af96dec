package ru.sytario.btv;

/**
 * Permission name constants for the ru.sytario.btv package.
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="ru.sytario.btv.permission.C2D_MESSAGE";
  }
}
