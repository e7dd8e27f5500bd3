package com.welletix.provider

import androidx.fragment.app.Fragment

/**
 * Common parent of the drawer's root screens. It adds nothing of its own (in particular it does
 * not register on GlobalBus, which the subclasses do themselves).
 */
abstract class BaseFragment : Fragment()
