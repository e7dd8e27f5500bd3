/*
 * Refuses every action-mode step. Returning false from onCreateActionMode stops the text-selection
 * action mode from starting, so its copy and paste menu never appears.
 */
package com.welletix.provider.activities

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem

// To disable Copy, Paste in EditText
class SignUpDisableCopyPasteCallback : ActionMode.Callback {
    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
        return false
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu): Boolean {
        return false
    }

    override fun onDestroyActionMode(mode: ActionMode?) {}
    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu): Boolean {
        return false
    }
}
