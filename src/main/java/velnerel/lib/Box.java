package velnerel.lib;

/**
 *  @brief Declared by Achieve and never used
 */
class Box {
}
