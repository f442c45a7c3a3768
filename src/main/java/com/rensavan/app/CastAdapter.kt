/*
 * RecyclerView adapter listing cast members, each with a name and a Glide-loaded avatar. Tapping a
 * member opens SeeAllActivity with an actor_search URL built from the encoded name. updateCast
 * replaces the whole list and refreshes every row.
 */
package com.rensavan.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import java.net.URLEncoder

class CastAdapter(private var cast: List<CastMember>) : RecyclerView.Adapter<CastAdapter.CastViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CastViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_cast_member, parent, false)
        return CastViewHolder(view)
    }

    override fun onBindViewHolder(holder: CastViewHolder, position: Int) {
        val actor = cast[position]
        holder.name.text = actor.name
        val ctx = holder.avatar.context
        // The loop walks the ContextWrapper chain to find the hosting Activity, so loading can be
        // skipped once that Activity is destroyed or finishing.
        var activity: Activity? = null
        var c: Context? = ctx
        while (c is ContextWrapper) {
            if (c is Activity) { activity = c; break }
            c = c.baseContext
        }
        if (activity == null && c is Activity) activity = c
        // When the Activity is going away, the row keeps its new name but gets no new avatar and
        // no new click listener.
        if (activity != null && (activity.isDestroyed || activity.isFinishing)) return

        // Loading uses the application context, so the request is tied to the application
        // lifecycle rather than the Activity's.
        Glide.with(ctx.applicationContext)
            .load(actor.avatarUrl)
            .centerCrop()
            .placeholder(R.drawable.ic_person_placeholder)
            .error(R.drawable.ic_person_placeholder)
            .into(holder.avatar)
        // Open actor profile (SeeAll with actor_search) when clicked
        holder.itemView.setOnClickListener {
            val intent = Intent(ctx, SeeAllActivity::class.java)
            intent.putExtra("category_title", actor.name)
            // Names are URL-encoded as UTF-8; for example, "Ann Lee" becomes Ann+Lee in the query.
            val encoded = URLEncoder.encode(actor.name, "UTF-8")
            val url = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=actor_search&name=$encoded"
            intent.putExtra("category_url", url)
            intent.putExtra("hero_banner_url", actor.avatarUrl)
            ctx.startActivity(intent)
        }
    }

    override fun getItemCount(): Int = cast.size

    fun updateCast(newCast: List<CastMember>) {
        cast = newCast
        // This call rebinds every row because no diff is made between the old and new lists.
        notifyDataSetChanged()
    }

    inner class CastViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: ImageView = itemView.findViewById(R.id.cast_avatar)
        val name: TextView = itemView.findViewById(R.id.cast_name)
    }
}
