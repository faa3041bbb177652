/*
 * Declares a ViewModel that holds no state and defines no members.
 */
package com.alnevik.feature.livephoto

import androidx.lifecycle.ViewModel

class LivePhotoViewModel : ViewModel() {
}
