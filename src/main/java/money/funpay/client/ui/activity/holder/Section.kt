package money.funpay.client.ui.activity.holder

import money.funpay.client.model.Places

/**
 * One block of the details screen: a title with either the place itself (the header) or a list of
 * children.
 */
class Section {
    val title: String
    var places: Places? = null
    var childList: ArrayList<ChildCategory> = ArrayList()

    constructor(title: String, places: Places) {
        this.title = title
        this.places = places
    }

    constructor(title: String, childList: ArrayList<ChildCategory>) {
        this.title = title
        this.childList = childList
    }
}
