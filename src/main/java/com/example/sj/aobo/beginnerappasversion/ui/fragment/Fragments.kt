/*
 * Five empty fragments; none overrides onCreateView, so none shows a view of its own.
 */
package com.example.sj.aobo.beginnerappasversion.ui.fragment

import androidx.fragment.app.Fragment

// Plain pages: nothing asks more of them.
class HomeFragment : Fragment()

class MineFragment : Fragment()

class PersonFragment : Fragment()

class LearnFragment : Fragment()

class HelpFragment : Fragment()
