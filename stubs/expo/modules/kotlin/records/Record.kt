// Stand-in for the Expo runtime's records (the host program, not rebuilt here): the host fills each
// @Field field of a Record from the key of the same name in a JS object; absent keys keep their defaults.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field(val key: String = "")
