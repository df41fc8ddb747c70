// Stand-in for the robot SDK's op mode annotations, for the tests' sample op modes.
package com.qualcomm.robotcore.eventloop.opmode

annotation class Autonomous(val name: String = "")
annotation class TeleOp(val name: String = "")
annotation class Disabled
