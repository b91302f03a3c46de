// Stand-in for React Native's ReleaseLevel (react-android is not served).
package com.facebook.react.common

enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }
