/*
 * An empty fragment; it shows no view of its own.
 */
package fragment

import androidx.fragment.app.Fragment

class ListFragment : Fragment()
