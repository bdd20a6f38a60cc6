/*
 * Holds immutable group-chat settings that can only be created through the nested Builder, because
 * the constructor is private. Each Builder setter mutates the builder and returns it for chaining,
 * and build validates the member limit before producing the config.
 */
package com.talvotra

import com.contus.flycommons.exception.FlyException

/**
 * Class holds the configurations required for the Flycommmon SDK UI controller.
 * [GroupConfig] is responsible for providing the configurations related to Group module
 * -[enableGroup] can be used to enable or disable the Group chat module in the SDK
 * -[maxMembersCount] can be used to specify the max number of members allowed in a group
 * -[adminOnlyAddRemoveAccess] can be used to restrict users in group, to add or remove other members in the group.
 * If this flag is enabled, only Admin user is allowed to add or remove members in the group
 */
class GroupConfig private constructor(
  val enableGroup: Boolean,
  val maxMembersCount: Int,
  val adminOnlyAddRemoveAccess: Boolean
) {
  /**
   * Builder for [GroupConfig]
   * This builder class returns [GroupConfig] with updated configurations
   * @param enableGroup Enable/disable Group configuration
   * @param maxMembersCount maximum number of members in a group
   * @param adminOnlyAddRemoveAccess Admin can add or remove members when its enabled(True). Admin and member can add or remove members from group chat when disabled(False)
   */
  data class Builder(
    private var enableGroup: Boolean = true,
    private var maxMembersCount: Int = 300,
    private var adminOnlyAddRemoveAccess: Boolean = true
  ) {
    fun enableGroupCreation(enableGroup: Boolean): Builder {
      this.enableGroup = enableGroup
      return this
    }
    fun setMaximumMembersInAGroup(maxMembersCount: Int): Builder {
      this.maxMembersCount = maxMembersCount
      return this
    }
    fun onlyAdminCanAddOrRemoveMembers(adminOnlyAddRemoveAccess: Boolean): Builder {
      this.adminOnlyAddRemoveAccess = adminOnlyAddRemoveAccess
      return this
    }
    fun build(): GroupConfig {
      // The limit is checked only here, at build time: a value above 300 throws FlyException with
      // code 799, while exactly 300 passes.
      if (maxMembersCount > 300){
        throw FlyException("Maximum members count cannot exceed 300",799)
      }
      // The config receives the builder's current primitive values, so later setter calls on the
      // same builder do not change an already built config.
      return GroupConfig(
        enableGroup,
        maxMembersCount,
        adminOnlyAddRemoveAccess
      )
    }
  }
}
