// Stand-in for the Expo runtime's shared objects (the host program, not rebuilt here): a native object
// that JS holds by reference, and one that wraps another native object (such as a player).
package expo.modules.kotlin.sharedobjects

open class SharedObject

open class SharedRef<RefType>(val ref: RefType) : SharedObject()
