/*
 * ImageView extensions that load a URL through Glide, apply CircleCropTransformation and put the
 * result into the view. Three of them take their context from ShiMoApplication.getInstance(),
 * while loadUserLogo uses the context the caller passes in. Apart from that, they differ only in
 * the placeholder drawable.
 */
package pelritec.shimo.Core.hash

import android.content.Context
import android.widget.ImageView
import pelritec.shimo.shimowendang.R
import pelritec.shimo.shimowendang.ShiMoApplication
import com.bumptech.glide.Glide

// 图片加载器

/**
 * 加载用户头像
 */
fun ImageView.loadUserPhoto(url: String) {
    val ctx = ShiMoApplication.getInstance()
    Glide.with(ctx).load(url).placeholder(R.drawable.default_user_photo_icon)
            .transform(CircleCropTransformation(ctx)).into(this)
}

/**
 * 加载logo图片
 */
fun ImageView.loadUserLogo(url: String, ctx: Context) {
    Glide.with(ctx).load(url).placeholder(R.mipmap.default_user_logo)
            .transform(CircleCropTransformation(ctx)).into(this)
}

fun ImageView.loadCooperateIcon(url: String) {
    val ctx = ShiMoApplication.getInstance()
    Glide.with(ctx).load(url).placeholder(R.mipmap.item_cooperate_icon)
            .transform(CircleCropTransformation(ctx)).into(this)
}

/**
 * 加载普通图片
 */
fun ImageView.loadPlainImage(url: String) {
    val ctx = ShiMoApplication.getInstance()
    // Unlike the other loaders, this one sets no placeholder.
    Glide.with(ctx).load(url).transform(CircleCropTransformation(ctx)).into(this)
}
