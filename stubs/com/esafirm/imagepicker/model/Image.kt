// Replacement for the image picker's picked image (the library is not to be had): a file's path.
package com.esafirm.imagepicker.model

/**
 * Holds only the path; the library's Image carries more, such as a name.
 */
class Image(val path: String)
