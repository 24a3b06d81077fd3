/*
 * Declares an empty public class with no fields or methods.
 */
package com.elveto.SermonsNLIM.config;

public class AppPersistentConfiguration {
}
