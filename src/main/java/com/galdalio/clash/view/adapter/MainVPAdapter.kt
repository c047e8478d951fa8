/*
 * Feeds a ViewPager2 from a fixed list of ready-made fragments, one page per entry, and returns
 * the stored instance for each position instead of building a new one.
 */
package com.galdalio.clash.view.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

class MainVPAdapter (var fragments:List<Fragment>,fragmentManager: FragmentManager,lifecycle: Lifecycle):
    FragmentStateAdapter(fragmentManager,lifecycle){
    override fun getItemCount(): Int = fragments.size

    override fun createFragment(position: Int): Fragment =fragments.get(position)



}
