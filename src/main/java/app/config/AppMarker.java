/*
 * Empty class that carries only the data binding library's BindingBuildInfo annotation and has no
 * members or behaviour of its own.
 */
package app.config;

import androidx.databinding.BindingBuildInfo;

@BindingBuildInfo
public class AppMarker {}
