/*
 * Runs the Flutter engine and UI with FlutterActivity's default behaviour, adding nothing of its
 * own.
 */
package br.com.melbevel.pdvmoura.elgin_shell

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
