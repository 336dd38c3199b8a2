/*
 * Models the locations returned by getCities, made Parcelable so they can travel in Intents or
 * Bundles. Locations nests a Geometry, which holds a point Location and a Viewport of two corner
 * Locations. Each level writes its children with writeParcelable and reads them back with
 * readParcelable in the same order. Each class has a no-arg constructor with defaults, used by
 * Gson when parsing, and a constructor that restores it from a Parcel.
 */
package money.funpay.client.model

import android.os.Parcel
import android.os.Parcelable

class Locations() : Parcelable {
    var id: String = ""
    var name: String = ""
    var geometry: Geometry = Geometry()
    var check: Boolean = false

    constructor(parcel: Parcel) : this() {
        // Reads must follow writeToParcel's order: id, name, geometry, check. Each !! turns a null
        // read into a NullPointerException.
        id = parcel.readString()!!
        name = parcel.readString()!!
        // Parcel finds the class by the name writeParcelable stored and reads its static CREATOR,
        // so the class loader passed here must be able to load Geometry.
        geometry = parcel.readParcelable(Geometry::class.java.classLoader)!!
        // check is stored as one byte, 1 for true and 0 for false; any nonzero byte reads back as
        // true.
        check = parcel.readByte() != 0.toByte()
    }

    constructor(id: String, name: String, geometry: Geometry, check: Boolean) : this() {
        this.id = id
        this.name = name
        this.geometry = geometry
        this.check = check
    }

    /**
     * writeParcelable writes the child's class name before its contents, which readParcelable
     * needs to rebuild it.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeParcelable(geometry, flags)
        parcel.writeByte(if (check) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * A point plus a viewport; the no-arg constructor gives zero coordinates in all three
     * Locations.
     */
    class Geometry : Parcelable {
        var location: Location = Location()
        var viewport: Viewport = Viewport()

        constructor()

        /**
         * Reads location before viewport, matching writeToParcel.
         */
        constructor(parcel: Parcel) : this() {
            location = parcel.readParcelable(Location::class.java.classLoader)!!
            viewport = parcel.readParcelable(Viewport::class.java.classLoader)!!
        }

        constructor(location: Location, viewport: Viewport) : this() {
            this.location = location
            this.viewport = viewport
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(location, flags)
            parcel.writeParcelable(viewport, flags)
        }

        override fun describeContents(): Int {
            return 0
        }


        /**
         * A box given by its northeast and southwest corners, written and read in that order.
         */
        class Viewport : Parcelable {
            var northeast: Location = Location()
            var southwest: Location = Location()

            constructor()

            constructor(parcel: Parcel) : this() {
                northeast = parcel.readParcelable(Location::class.java.classLoader)!!
                southwest = parcel.readParcelable(Location::class.java.classLoader)!!
            }

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeParcelable(northeast, flags)
                parcel.writeParcelable(southwest, flags)
            }

            override fun describeContents(): Int {
                return 0
            }

            /**
             * Naming the companion CREATOR makes Kotlin emit a static CREATOR field, which is
             * where Parcel looks for a Parcelable's factory.
             */
            companion object CREATOR : Parcelable.Creator<Viewport> {
                override fun createFromParcel(parcel: Parcel): Viewport {
                    return Viewport(parcel)
                }

                override fun newArray(size: Int): Array<Viewport?> {
                    return arrayOfNulls(size)
                }
            }
        }

        /**
         * Latitude and longitude as two doubles, 0.0 when not set.
         */
        class Location : Parcelable {
            var lat: Double = 0.0
            var lng: Double = 0.0

            constructor()

            constructor(lat: Double, lng: Double) : this() {
                this.lat = lat
                this.lng = lng
            }

            constructor(parcel: Parcel) : this() {
                lat = parcel.readDouble()
                lng = parcel.readDouble()
            }

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeDouble(lat)
                parcel.writeDouble(lng)
            }

            override fun describeContents(): Int {
                return 0
            }

            companion object CREATOR : Parcelable.Creator<Location> {
                override fun createFromParcel(parcel: Parcel): Location {
                    return Location(parcel)
                }

                override fun newArray(size: Int): Array<Location?> {
                    return arrayOfNulls(size)
                }
            }
        }

        companion object CREATOR : Parcelable.Creator<Geometry> {
            override fun createFromParcel(parcel: Parcel): Geometry {
                return Geometry(parcel)
            }

            override fun newArray(size: Int): Array<Geometry?> {
                return arrayOfNulls(size)
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<Locations> {
        override fun createFromParcel(parcel: Parcel): Locations {
            return Locations(parcel)
        }

        override fun newArray(size: Int): Array<Locations?> {
            return arrayOfNulls(size)
        }
    }
}
