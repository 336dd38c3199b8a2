package money.funpay.client.ui.activity.holder

/**
 * Wraps the section that PromoViewHolder binds.
 */
class ParentWrapper(val parentListItem: Section)
