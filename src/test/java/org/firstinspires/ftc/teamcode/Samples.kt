/*
 * Sample classes for the plug-in tests; the expected send leaves out disabled and unannotated ones
 * and replaces missing or blank names with the class name.
 */
package org.firstinspires.ftc.teamcode

import com.qualcomm.robotcore.eventloop.opmode.Autonomous
import com.qualcomm.robotcore.eventloop.opmode.Disabled
import com.qualcomm.robotcore.eventloop.opmode.TeleOp

@TeleOp(name = "Drive")
class DriveOp

@TeleOp
class ManualOp

@Autonomous(name = "Auto")
class AutoOp

@Disabled
@Autonomous(name = "Park")
class ParkOp

class Helper

@Autonomous(name = " ")
class ZoneOp
