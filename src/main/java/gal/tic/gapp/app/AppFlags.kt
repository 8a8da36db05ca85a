/*
 * Top-level vars; Java reaches them through the static getters and setters of AppFlagsKt.
 */
package gal.tic.gapp.app

/**
 * Process-wide switches, written once by GLPIClass.onCreate and read through app.gapp.AppState.
 * Both stay false until the application has started.
 */
var notificationsEnabled = false

var syncEnabled = false
